package com.telvero.me2;

/**
 * The meaning of args depends on the state code.
 */
public interface StateListener {

	/**
	 * Состояние изменилось
	 * 
	 * @param state
	 *            новое состояние
	 * @param args
	 *            дополнительные аргументы
	 */
	public void onStateChanged(int state, Object... args);

}
