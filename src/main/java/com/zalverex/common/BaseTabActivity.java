/*
 * Hosts child activities as tabs: tab_add puts a header into the tab strip and records a Tab, and
 * tab_switch restyles every header, starts a tab's activity the first time it is selected and
 * shows only that tab's window in the container. current_activity finds the running child through
 * each Tab's selected flag.
 */
package com.zalverex.common;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalverex.ui.R;

import java.util.ArrayList;

public abstract class BaseTabActivity extends BaseActivity {
	public final LocalActivityManager activity_manager = getLocalActivityManager();
	public final ArrayList<Tab>tabs=new ArrayList<Tab>();
	public int tab_gap=1;
	/**
	 * Index 0 is the selected background, index 1 the unselected one.
	 */
	public int[] tab_layout_drawable=new int[]{R.drawable.tab_on_red, R.drawable.tab_off_red};

	public void set_tab_drawable(int res_on,int res_off){
		tab_layout_drawable[0]=res_on;
		tab_layout_drawable[1]=res_off;
	}
	public ViewGroup tab() {
		return (ViewGroup) find(R.id.tab);
	}
	public ViewGroup container() {
		return (ViewGroup) find(R.id.container);
	}
	public void tab_add(String key,Class<?>activity,Json intent_,String...fields){
		if(tab()==null)return;
		View v= inflate(R.layout.profile_tab);
		if(v!=null){
			TextView t=(TextView) v.findViewById(R.id.userTagName);
			if(t!=null)t.setText(key);
			onclick(v, new PclickListener(key) {
				@Override
				public void onclick() {
					tab_switch((String) params[0]);
				}
			});
			tab().addView(v);
			tabs.add(new Tab(v, key, activity, intent_,fields));
		}
	}
	public void tab_add(String key,Class<?>activity){
		tab_add(key, activity, this.intent);
	}
	public void tab_switch(String key){
		tab_switch(key, false);
	}
	public void tab_switch(String key,boolean refresh){
		synchronized(tabs){
			for (int i = 0; i < tabs.size(); i++) {
				Tab t=tabs.get(i);
				if(t!=null){
					// Selection is by key equality: an unknown key deselects every tab, and
					// duplicate keys select each match.
					t.selected=t.key.equals(key);
					if(t.tab!=null){
						t.tab.setBackgroundResource(t.selected ? tab_layout_drawable[0] : tab_layout_drawable[1]);
						// Fresh params with weight 1 make the headers share the strip's width
						// equally.
						t.tab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
						LinearLayout.LayoutParams layout_params=(LinearLayout.LayoutParams) t.tab.getLayoutParams();
						layout_params.setMargins(i > 0 ? tab_gap : 0, 0, 0, 0);
						layout_params.weight=1;
						t.tab.setLayoutParams(layout_params);
					}
					boolean just_instantiated=false;
					// The child is started lazily and only once, under the tab key so
					// current_activity can fetch it; every key of the tab's Json becomes a string
					// extra.
					if(t.selected && t.view == null && container() != null) {
						Intent itt=new Intent(this, t.activity);
						String[]fields_=t.intent.key_names();
						for (int j = 0; j < fields_.length; j++) 
							itt.putExtra(fields_[j], t.intent.str(fields_[j]));
						log("name:"+key);
						Window w = activity_manager.startActivity(key, itt);
						View v = w != null ? w.getDecorView() : null;
						if(v!=null){
							container().addView(v);
							t.view=v;
						}
						// Set even when no window came back; t.view then stays null and the next
						// selection retries.
						just_instantiated=true;
					}
					if(t.view!=null){
						t.view.setVisibility(t.selected ? View.VISIBLE : View.GONE);
						// && binds tighter than ||, so refresh alone fires this for every tab with
						// a view, each time passing the selected tab's activity; without refresh
						// only reselecting an already started tab fires it.
						if(t.selected && !just_instantiated && current_activity()!=null || refresh)
							MyApp.invoke_direct(current_activity(),"onstart");
					}
				}
			}
		}
	}

	/**
	 * Gives the first selected tab's child activity, or null if none is selected or the lookup or
	 * cast throws.
	 */
	public BaseActivity current_activity(){
		try {
			for (int i = 0; i < tabs.size(); i++) {
				Tab t=tabs.get(i);
				if(t!=null && t.selected)
					return (BaseActivity) activity_manager.getActivity(t.key);
			}
		} catch (Exception e) {
		}
		return null;
	}

	public static class Tab{
		public String key = null;
		public View tab = null, view = null;
		public Class<?> activity=null;
		public Json intent=new Json();
		public boolean selected=false;
		public Tab(View tab, String key, Class<?> activity,Json congenerous,String...fields) {
			this.tab=tab;
			this.key=key;
			this.activity=activity;
			intent.copy(congenerous,fields);
		}
	}
}
