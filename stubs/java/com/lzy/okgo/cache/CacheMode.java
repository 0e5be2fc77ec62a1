// Stand-in for OkGo's cache modes (com.lzy.okgo.cache): nothing is cached, DEFAULT just asks the server.
package com.lzy.okgo.cache;

public enum CacheMode {
    DEFAULT
}
