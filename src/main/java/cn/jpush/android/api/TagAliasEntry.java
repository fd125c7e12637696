package cn.jpush.android.api;

import java.util.Set;

// A tag/alias request waiting for the server's answer.
public final class TagAliasEntry {
    public final String alias;
    public final Set<String> tags;
    public final TagAliasCallback callback;

    public TagAliasEntry(String alias, Set<String> tags, TagAliasCallback callback) {
        this.alias = alias;
        this.tags = tags;
        this.callback = callback;
    }
}
