package com.zalverex.oauth.qq;

/**
 * The QQ OAuth data that QApiRequest's calls carry.
 */
public class OAuth {
}
