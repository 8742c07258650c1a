/*
 * Empty class with no fields or methods, so it holds no settings.
 */
package com.fentalix.mg.scrawler.common;

public class Config {
}
