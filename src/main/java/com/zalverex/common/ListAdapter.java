/*
 * Adapts a list of BaseViewHolder items to a ListView and routes the list's click, context-menu
 * and scroll events to hooks that subclasses can override. The constructor registers the listeners
 * and then calls clear, so the list shows the shared empty adapter until refresh attaches this
 * one. Callers add items and then call refresh, which restores the scroll position saved by clear
 * or refresh_pos. In getView, create_view prepares a holder's view and update_view fills it.
 */
package com.zalverex.common;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;

public abstract class ListAdapter extends BaseAdapter {
	
	public ListView list = null; 
		
	
	public	ArrayList<BaseViewHolder> items = new ArrayList<BaseViewHolder>();
	/**
	 * Set by onScroll when the last row is on screen and consumed by onScrollStateChanged.
	 */
	public boolean is_scroll_bottom = false;
	
	//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
	//无内容的adaptor
	public static final BaseAdapter	 	empty_adaptor = new BaseAdapter() {
		@Override
		public int getCount() {return 0;}
		@Override public Object getItem(int position) {return 0;}
		@Override public long getItemId(int position) {	return 0;	}
		@Override public View getView(int position, View convertView, ViewGroup parent) {	return null;	}
	};
	//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
public	ListAdapter(ListView the_list){
	list = the_list;
	
	list.setOnItemClickListener(new PitemClickListener(){
		@Override
		public void onclick(int index) {
			BaseViewHolder item = ListAdapter.this.get(index);
			ListAdapter.this.onclick(item);
		}});
	

	list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menu.clear();                 
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
            
            // The menu position indexes items directly, so it relies on items matching the rows
            // the list shows.
            BaseViewHolder item = get(info.position);            
            
			if (item == null) 
				return;
			
			String menu_title = context_menu_title(item);
			if(!Base.isEmpty(menu_title))
				menu.setHeaderTitle(menu_title);
			
			String [] menu_items = context_menus(item);
			if (menu_items == null || menu_items.length<=0) 
				return;
            
            // Each entry's id and order are its index in menu_items, and context_menu_click later
            // receives that index.
            for(int i=0; i<menu_items.length; i++){
            	menu.add(0, i, i, menu_items[i]);              	
            }        
        }
	});	
	
	list.setOnScrollListener(new AbsListView.OnScrollListener(){
		@Override
		public void onScroll(AbsListView sender,
				int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			
			is_scroll_bottom = false;
			// For example, firstVisibleItem 10 plus visibleItemCount 5 equals totalItemCount 15,
			// so the bottom row is visible.
			if(	firstVisibleItem + visibleItemCount == totalItemCount){
				is_scroll_bottom =true;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			if (is_scroll_bottom) {
				MyApp.log("onScroll:", "到达List最底部");
				// The flag is reset before the hook runs, so the bottom is reported once until
				// onScroll sees the bottom again.
				is_scroll_bottom = false;
				onscroll_bottom();
			}
		}
		
	});
	
	clear();	
}
@Override public long getItemId(int index) { return index; }
@Override public Object getItem(int position) {	return items.get(position);	}
@Override public int getCount() {	return items.size(); }

public void recycle_view(BaseViewHolder item){
	
}
public void create_view(BaseViewHolder item){
	
}
public abstract void update_view(BaseViewHolder item);

@Override
public View getView(int position, View convertView, ViewGroup parent) {
	
	BaseViewHolder item = items.get(position);
	//create
	if (item.empty_view() && item.view()!=null) {
		create_view(item);
	} 
	
	//refresh
	update_view(item);
	
	return item.view();
}
//::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
public int  	scroll_item_position = 0;
public int  	scroll_item_offset = 0;
public void clear(){
	// Saves the first visible row and its top offset so that refresh can scroll back after the
	// items are rebuilt.
	scroll_item_position = list.getFirstVisiblePosition();
	View item = list.getChildAt(0);
	scroll_item_offset = item!=null ? item.getTop() : 0;
	if (list != null) 
		list.setAdapter(empty_adaptor);
	

	for (int i=0; i<items.size(); i++) 
		recycle_view(items.get(i));
	
	items.clear();
}
/**
 * Reattaches this adapter without restoring the saved scroll position, unlike refresh.
 */
public void refresh1(){
	if (list != null) 
		list.setAdapter(this);
}
public void refresh(){
	if (list != null) {
		list.setAdapter(this);
		scroll2(scroll_item_position, scroll_item_offset);
	}
}
public void refresh_pos(){
	if (list != null) {
		scroll_item_position = list.getFirstVisiblePosition();
		View item = list.getChildAt(0);
		scroll_item_offset = item!=null ? item.getTop() : 0;
		refresh();
	}	
}
public void add(BaseViewHolder item){
	items.add(item);
}
public void remove(BaseViewHolder item){
	items.remove(item);
}
public BaseViewHolder get(int index){
	return items.get(index);
}
public void onclick(BaseViewHolder item){
	
}
public void onscroll_bottom(){
	
}
//:::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::::
public static final String [] CONTEXT_MENU_ITEMS_EMPTY = new String []{};

public String context_menu_title(BaseViewHolder item){
	return null;
}
public String [] context_menus(BaseViewHolder item){
	return CONTEXT_MENU_ITEMS_EMPTY;
}
public void context_menu_click(BaseViewHolder item, int menu_item){
	
}
public void context_menu_click(MenuItem menu_item){
	// Reads the clicked row's position from the menu info and passes its holder with the entry
	// index set in onCreateContextMenu.
	AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menu_item.getMenuInfo();	
	BaseViewHolder item = get(info.position);
	context_menu_click(item, menu_item.getItemId());
}
public void scroll2(int pos, int offset){
	if (list == null || items.size() <= 0 )
		return;
	
	// clamp to the last item
	if (pos>=items.size())
		pos = items.size()-1;
	
	// Posting runs setSelectionFromTop later on the list's message queue rather than immediately,
	// and pos and offset travel in params.
	list.post(new Prunnable(pos, offset){
		@Override public void run() { 
			list.setSelectionFromTop((Integer)params[0], (Integer)params[1]);
			
		}});
		
}
public void scroll2(int pos){
	scroll2(pos, 0);
}
}//adaptor
