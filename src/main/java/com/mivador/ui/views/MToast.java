/*
 * Non-instantiable holder for one shared static Toast and a mutable type flag.
 */
package com.mivador.ui.views;

import android.widget.Toast;

public class MToast {
	private static Toast toast;
	public static int type = 1;
	
	private MToast(){
		
	}
}
