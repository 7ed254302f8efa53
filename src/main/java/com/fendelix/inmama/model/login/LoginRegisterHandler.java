/*
 * Navigation and completion callbacks that the login and register fragments call on their host
 * activity.
 */
package com.fendelix.inmama.model.login;

public interface LoginRegisterHandler {

	public void goToRegister1();
	
	public void goToRegister2(int type);
	
	public void goToRegister3(int type, String phoneNumber);
	
	public void goToLogin(boolean anim);
	
	public void loginSucceed(String username, String password, boolean isRegister,String token);
}
