/*
 * Event carrying AddressModel search results; the list is stored by reference, so later changes to
 * it show through.
 */
package com.calderio.met.event;

import com.calderio.met.model.AddressModel;

import java.util.List;

/**
 * 地址搜索完成后的数据通知
 */
public class NotifySearchLocationDatasLoadDoneEvent {
    public List<AddressModel> infoList;

    public NotifySearchLocationDatasLoadDoneEvent(List<AddressModel> searchInfoList) {
        this.infoList = searchInfoList;
    }
}
