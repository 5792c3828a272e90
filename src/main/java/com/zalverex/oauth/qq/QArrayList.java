/*
 * A parameter list that silently drops any pair whose value fails QStrOperate.hasValue.
 */
package com.zalverex.oauth.qq;

import java.util.ArrayList;

import org.apache.http.NameValuePair;

public class QArrayList extends ArrayList<NameValuePair> {

	private static final long serialVersionUID = 1L;

	@Override
	public boolean add(NameValuePair pair) {
		// A dropped pair makes add return false. Only this add method filters; other insert
		// methods of ArrayList do not.
		if (QStrOperate.hasValue(pair.getValue())) {
			return super.add(pair);
		} else {
			return false;
		}
	}
}
