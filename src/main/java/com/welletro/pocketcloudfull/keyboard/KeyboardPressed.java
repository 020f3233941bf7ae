/*
 * Holds one key's scancode with a bitmask of held modifiers and replays it into a session activity
 * as a full keystroke. The modifier constants are distinct powers of two, so they combine with OR
 * into mod and each is tested with AND.
 */
package com.welletro.pocketcloudfull.keyboard;

import com.welletro.pocketcloudfull.session.AbstractSessionActivity;

public class KeyboardPressed {
	// Mod Code Flags
	public static final int l_shift = 1;
	public static final int l_alt = 2;
	public static final int l_control = 4;
	public static final int r_shift = 8;
	public static final int r_alt = 16;
	public static final int r_control = 32;
	public static final int flagAllOff = 0;
	String ascii;
	int code;
	/**
	 * Stays 0 (flagAllOff) when built with the one-argument constructor, so no modifier scancodes
	 * are sent.
	 */
	public int mod;

	@Override
	public String toString() {
		return "Code: " + code + " Mod: " + mod;
	}

	public KeyboardPressed(int fCode, String fAscii, int fMod) {
		code = fCode;
		ascii = fAscii;
		mod = fMod;
	}

	public KeyboardPressed(int fCode) {
		code = fCode;
	}

	public int getCode() {
		return code;
	}

	public boolean L_Shift_pressed() {
		return (mod & l_shift) == l_shift;
	}

	public boolean L_Control_pressed() {
		return (mod & l_control) == l_control;
	}

	public boolean L_Alt_pressed() {
		return (mod & l_alt) == l_alt;
	}

	public boolean R_Shift_pressed() {
		return (mod & r_shift) == r_shift;
	}

	public boolean R_Control_pressed() {
		return (mod & r_control) == r_control;
	}

	public boolean R_Alt_pressed() {
		return (mod & r_alt) == r_alt;
	}

	/**
	 * Example: mod 5 (l_shift | l_control) sends press 42, press 29, the key with 0 then 1, then
	 * release 42 and release 29. Releases follow the same order as the presses, not the reverse.
	 */
	public void handleKeyPressed(AbstractSessionActivity fActivity) {
		// Press modifiers, press and release the key, then release modifiers
		if (L_Shift_pressed())
			fActivity.handleScancode(0, 42);
		if (L_Alt_pressed())
			fActivity.handleScancode(0, 56);
		if (L_Control_pressed())
			fActivity.handleScancode(0, 29);
		if (R_Shift_pressed())
			fActivity.handleScancode(0, 54);
		if (R_Alt_pressed())
			fActivity.handleScancode(0, 57400);
		if (R_Control_pressed())
			fActivity.handleScancode(0, 57373);
		fActivity.handleScancode(0, getCode());
		fActivity.handleScancode(1, getCode());
		if (L_Shift_pressed())
			fActivity.handleScancode(1, 42);
		if (L_Alt_pressed())
			fActivity.handleScancode(1, 56);
		if (L_Control_pressed())
			fActivity.handleScancode(1, 29);
		if (R_Shift_pressed())
			fActivity.handleScancode(1, 54);
		if (R_Alt_pressed())
			fActivity.handleScancode(1, 57400);
		if (R_Control_pressed())
			fActivity.handleScancode(1, 57373);
	}
}
