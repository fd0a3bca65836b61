// Stand-in for the IDE host: a component whose state the IDE keeps (in memory in the stand-in).
package com.intellij.openapi.components;

public abstract class SimplePersistentStateComponent<T> {
    private final T state;

    protected SimplePersistentStateComponent(T state) {
        this.state = state;
    }

    public T getState() {
        return state;
    }
}
