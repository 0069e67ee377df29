/*
 * Contract for tab views: start, stop, close, and switching to a new mode.
 */
package com.md.soundid.earprint;

public interface TabulationViewInterface {

	void close();

	void start();

	void stop();

	void setNewMode(int mode);
}
