package com.bririrex.adapter;

/**
 * Lets cells ask their screen for something by name.
 */
public interface AdapterListener {
	Object ask(String question, Object params);
}
