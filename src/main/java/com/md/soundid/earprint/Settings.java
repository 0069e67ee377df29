/*
 * Holds compile-time integer constants in two nested classes: type codes written in hex, and a
 * major, minor and revision triple, with Sid5 adding a second triple suffixed withVM. Nested
 * classes of an interface are implicitly public and static, but these fields have package access
 * only.
 */
package com.md.soundid.earprint;

public interface Settings {

	class SidSix {
		final static int TYPE_SIX = 0x20;
		final static int TYPE_SIX2 = 0x21;
		final static int TYPE_SIX3 = 0x22;

		final static int MAJOR = 6;
		final static int MINOR = 0;
		final static int REV = 0;
	}

	class Sid5 {
		final static int TYPE_500 = 0x13;
		final static int TYPE_510 = 0x10;
		final static int TYPE_512 = 0x11;
	
		final static int MAJOR = 5;
		final static int MINOR = 3;
		final static int REV = 6;
	
		final static int MAJOR_withVM = 5;
		final static int MINOR_withVM = 4;
		final static int REV_withVM = 0;
	}
}
