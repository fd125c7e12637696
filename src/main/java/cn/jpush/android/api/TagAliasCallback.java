package cn.jpush.android.api;

import java.util.Set;

// What the app hands in to hear the result of a tag/alias request.
public interface TagAliasCallback {
    void gotResult(int code, String alias, Set<String> tags);
}
