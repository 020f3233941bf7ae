package com.welletro.pocketcloudfull.vnc;

import android.view.KeyEvent;

/**
 * VNC Utilities class.
 */
public class VncUtilities {

	/**
	 * Only newline is remapped, to the Return keysym; every other code point passes through
	 * unchanged.
	 */
	public static int unicodeToVncKey(int i) {
		switch (i) {
			case (int) '\n':
				return 65293; // Return
			default:
				return i;
		}
	}

	/**
	 * Android key codes go through their scan codes so both tables give the same keysym; any other
	 * key code yields 0.
	 */
	public static int keyCodeToVncKey(int i) {
		switch (i) {
			case KeyEvent.KEYCODE_DPAD_UP:
				return scanCodeToVncKey(72);
			case KeyEvent.KEYCODE_DPAD_DOWN:
				return scanCodeToVncKey(80);
			case KeyEvent.KEYCODE_DPAD_LEFT:
				return scanCodeToVncKey(75);
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				return scanCodeToVncKey(77);
			// KEYCODE_DEL is the backspace key, so it maps to scan code 14 and not to Delete.
			case KeyEvent.KEYCODE_DEL:
				return scanCodeToVncKey(14);
			default:
				return 0;
		}
	}

	public static int scanCodeToVncKey(int i) {
		// Named cases are matched before the ranges below, so scan codes such as 42 or 59 never
		// pass through as characters.
		switch (i) {
			case 1: // Escape
				return 65307;
			case 14: // Backspace
				return 65288;
			case 15: // Tab
				return 65289;
			case 28: // Return
				return 65293;
			case 29: // Left Ctrl
				return 65507;
			case 42: // Left Shift
				return 65505;
			case 56: // Left Alt
				return 65513;
			case 59: // F1
				return 65470;
			case 60: // F2
				return 65471;
			case 61: // F3
				return 65472;
			case 62: // F4
				return 65473;
			case 63: // F5
				return 65474;
			case 64: // F6
				return 65475;
			case 65: // F7
				return 65476;
			case 66: // F8
				return 65477;
			case 67: // F9
				return 65478;
			case 68: // F10
				return 65479;
			case 71: // Home
				return 65360;
			case 72: // Up
				return 65362;
			case 73: // Page Up
				return 65365;
			case 75: // Left
				return 65361;
			case 77: // Right
				return 65363;
			case 79: // End
				return 65367;
			case 80: // Down
				return 65364;
			case 81: // Page Down
				return 65366;
			case 82: // Insert
				return 65379;
			case 83: // Delete
				return 65535;
			case 87: // F11
				return 65480;
			case 88: // F12
				return 65481;
			case 0:
				return 0;
			default:
				// Scan codes 2..10 are the digit row 1..9: 2 + 47 = 49, the code of '1'.
				if (i >= 2 && i <= 10) { // 1..9
					return 47 + i;
				} else if (i == 11) { // 0
					// Scan code 11 is the 0 key, which follows 9 on the row.
					return 48;
				} else if (i >= 0x20 && i <= 0x5a) { // printable ASCII up to 'Z'
					return i;
				} else if (i >= 0x61 && i <= 0x7E) {
					return i;
				}
		}
		// Codes outside every range above are returned unchanged as well.
		return i;
	}
}
