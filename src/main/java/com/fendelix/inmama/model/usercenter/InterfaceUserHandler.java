/*
 * Navigation callbacks: a numbered destination, settings or info editing, optionally animated.
 */
package com.fendelix.inmama.model.usercenter;

public interface InterfaceUserHandler {
	public void goTo(int number);

	public void goToSetting(boolean anim);

	public void goToInfoEdit(boolean anim);
}
