/*
 * Contract for sending requests made of name/value parameters and an OAuth object. It offers a
 * resource fetch, a content post and a post with file parts, each returning a String and allowed
 * to throw any exception. shutdownConnection ends the connection.
 */
package com.zalverex.oauth.qq;

import java.util.List;

import org.apache.http.NameValuePair;

public interface QApiRequest {

	public String getResource(String url, List<NameValuePair> params, OAuth oauth) throws Exception;

	public String postContent(String url, List<NameValuePair> params, OAuth oauth) throws Exception;

	/**
	 * File parts travel in their own list, apart from the plain params.
	 */
	public String postFile(String url, List<NameValuePair> params, List<NameValuePair> file, OAuth oauth) throws Exception;

	public void shutdownConnection();
}
