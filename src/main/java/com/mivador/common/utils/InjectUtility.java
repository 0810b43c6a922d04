/*
 * Binds views by reflection. It walks the owner's class and its superclasses and sets each
 * @ViewInject field to the view with that id. When click is given, it also attaches a listener
 * that calls the named method with the clicked view. Fields whose view is not in the tree are
 * skipped and stay as they were.
 */
package com.mivador.common.utils;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.mivador.acsysmobile.utils.ViewInject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Fills each @ViewInject field with the view of its id, and joins the view's click to the method
 * that click names.
 */
public class InjectUtility {

	public static void initInjectedView(Activity activity) {
		// The decor view covers the whole window, so the activity's layout must already be set.
		initInjectedView(activity, activity.getWindow().getDecorView());
	}

	public static void initInjectedView(final Object owner, View rootView) {
		// Stops before Object, so fields a base class declares are bound too.
		for (Class<?> clazz = owner.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
			for (Field field : clazz.getDeclaredFields()) {
				ViewInject inject = field.getAnnotation(ViewInject.class);
				if (inject == null) {
					continue;
				}
				View view = rootView.findViewById(inject.id());
				if (view == null) {
					continue;
				}
				try {
					field.setAccessible(true);
					field.set(owner, view);
				} catch (IllegalAccessException e) {
					throw new RuntimeException(e);
				}
				if (!TextUtils.isEmpty(inject.click())) {
					// Looked up once at bind time, so a misspelled name throws
					// IllegalArgumentException here rather than on the first click.
					final Method method = findClickMethod(owner.getClass(), inject.click());
					view.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								method.invoke(owner, v);
							} catch (Exception e) {
								throw new RuntimeException(e);
							}
						}
					});
				}
			}
		}
	}

	private static Method findClickMethod(Class<?> clazz, String name) {
		// Searches from the runtime class upward, so a subclass method with the same name wins
		// over its parent's.
		for (; clazz != null; clazz = clazz.getSuperclass()) {
			try {
				Method method = clazz.getDeclaredMethod(name, View.class);
				method.setAccessible(true);
				return method;
			} catch (NoSuchMethodException e) {
				// look in the superclass
			}
		}
		throw new IllegalArgumentException("no method " + name + "(View)");
	}
}
