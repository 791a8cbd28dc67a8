package com.obtelin.app.adapters

class AppAdapter {
    /** What search results and home rows are made of. */
    interface Item
}
