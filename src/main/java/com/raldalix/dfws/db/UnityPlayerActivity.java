/*
 * Runs Unity's UnityPlayerNativeActivity unchanged under this package.
 */
package com.raldalix.dfws.db;

public class UnityPlayerActivity extends UnityPlayerNativeActivity {}
