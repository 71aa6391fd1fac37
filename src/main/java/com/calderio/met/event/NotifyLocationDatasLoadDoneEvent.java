/*
 * Event carrying an AddressModel list; BaseApplication copies it into modelList only when the list
 * is non-null and non-empty.
 */
package com.calderio.met.event;

import com.calderio.met.model.AddressModel;

import java.util.List;

/**
 * 通知数据加载完成
 */
public class NotifyLocationDatasLoadDoneEvent {
    public List<AddressModel> infoList;

    public NotifyLocationDatasLoadDoneEvent(List<AddressModel> infoList) {
        this.infoList = infoList;
    }
}
