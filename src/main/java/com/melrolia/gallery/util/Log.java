package com.melrolia.gallery.util;

/** The same log calls as com.melrolia.gallery.app.Log, under the name util's callers use. */
public class Log extends com.melrolia.gallery.app.Log {
}
