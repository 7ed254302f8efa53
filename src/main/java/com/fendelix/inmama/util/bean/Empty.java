/*
 * Declares a class with no fields or methods.
 */
package com.fendelix.inmama.util.bean;

public class Empty {

}
