package com.iflytek.lab.callback;

import com.iflytek.lab.exception.IflyException;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

/**
 * Result callback of RequestManager. T is read from the subclass's generic superclass, so a
 * callback must be a subclass that names its type, e.g. new ActionCallback&lt;Catalog&gt;() {...}.
 */
public abstract class ActionCallback<T> {

    public void onStart() {
    }

    public void onFinish() {
    }

    public abstract void onResponse(T t);

    public abstract void onFailure(IflyException exception);

    public void onSuccess(T t) {
        onResponse(t);
    }

    public Type getType() {
        return ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }

    public boolean isListType() {
        Type type = getType();
        return type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == List.class;
    }

    /**
     * true: the request's parser builds T; a callback that wants Gson returns false.
     */
    public boolean isParserType() {
        return true;
    }
}
