// Stand-in for the xUtils 2 library class of the same name, written from the app's callers.
package com.lidroid.xutils;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;

import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Fills @ViewInject fields and binds @OnClick / @OnItemClick methods from the activity's content
 * view, through the activity's whole class chain, superclasses first (so a subclass's binding of
 * an id wins). An id the layout lacks leaves its field null and binds nothing.
 */
public class ViewUtils {

    public static void inject(Activity activity) {
        List<Class<?>> chain = new ArrayList<Class<?>>();
        for (Class<?> type = activity.getClass(); type != null && type != Activity.class; type = type.getSuperclass()) {
            chain.add(0, type);
        }
        try {
            for (Class<?> type : chain) {
                for (Field field : type.getDeclaredFields()) {
                    ViewInject inject = field.getAnnotation(ViewInject.class);
                    if (inject != null && !Modifier.isStatic(field.getModifiers())) {
                        View view = activity.findViewById(inject.value());
                        if (view != null) {
                            field.setAccessible(true);
                            field.set(activity, view);
                        }
                    }
                }
                for (Method method : type.getDeclaredMethods()) {
                    OnClick onClick = method.getAnnotation(OnClick.class);
                    if (onClick != null) {
                        for (int id : onClick.value()) {
                            bindClick(activity, activity.findViewById(id), method);
                        }
                    }
                    OnItemClick onItemClick = method.getAnnotation(OnItemClick.class);
                    if (onItemClick != null) {
                        for (int id : onItemClick.value()) {
                            bindItemClick(activity, activity.findViewById(id), method);
                        }
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static void bindClick(final Object handler, View view, final Method method) {
        if (view == null) {
            return;
        }
        method.setAccessible(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invoke(handler, method, v);
            }
        });
    }

    private static void bindItemClick(final Object handler, View view, final Method method) {
        if (!(view instanceof AdapterView)) {
            return;
        }
        method.setAccessible(true);
        ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                invoke(handler, method, parent, v, position, id);
            }
        });
    }

    private static void invoke(Object handler, Method method, Object... args) {
        try {
            method.invoke(handler, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
