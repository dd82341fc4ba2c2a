package com.welrerio.wifi.Model;

import com.chad.library.adapter.base.entity.SectionEntity;
import com.welrerio.wifi.UserControl.ucPopupSymphonySetting.ListItemValue;

/**
 * A row of the widget setup list: a section header with its text, or an entry t (a device, group
 * or scene), which headers leave null.
 */
public class MySection implements SectionEntity {
    public final boolean isHeader;
    public final String header;
    public final ListItemValue t;

    public MySection(boolean isHeader, String header) {
        this.isHeader = isHeader;
        this.header = header;
        this.t = null;
    }

    public MySection(ListItemValue t) {
        this.isHeader = false;
        this.header = null;
        this.t = t;
    }

    @Override
    public boolean isHeader() {
        return isHeader;
    }
}
