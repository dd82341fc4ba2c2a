package com.welrerio.wifi.Model;

import com.chad.library.adapter.base.entity.SectionEntity;

/**
 * A row of the widget setup list: a section header with its text, or an entry.
 */
public class MySection implements SectionEntity {
    public final boolean isHeader;
    public final String header;

    public MySection(boolean isHeader, String header) {
        this.isHeader = isHeader;
        this.header = header;
    }

    @Override
    public boolean isHeader() {
        return isHeader;
    }
}
