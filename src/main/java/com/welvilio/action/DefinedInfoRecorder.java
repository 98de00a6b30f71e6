package com.welvilio.action;

import com.welvilio.agent.android.comm.data.NetStateInfoBean;
import com.welvilio.device.DeviceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Custom business infos by id. An info added with oneShot is reported once; the others are
 * reported with every upload.
 */
public class DefinedInfoRecorder extends RecordBase {

    static class InfoRecord {
        NetStateInfoBean netStateInfo;
        String content;
        String customerFlag;
        boolean oneShot;
    }

    private static final DefinedInfoRecorder instance = new DefinedInfoRecorder();

    /** The ids in the order they were first added. */
    final List<String> keys = new ArrayList<>();
    private final Map<String, List<InfoRecord>> infos = new HashMap<>();

    static DefinedInfoRecorder getInstance() {
        return instance;
    }

    private DefinedInfoRecorder() {
    }

    public synchronized void addInfo(String id, String info, boolean oneShot) {
        if (id == null || id.isEmpty() || info == null) {
            return;
        }
        InfoRecord record = new InfoRecord();
        record.netStateInfo = netState();
        record.content = info;
        record.customerFlag = id;
        record.oneShot = oneShot;
        List<InfoRecord> list = infos.get(id);
        if (list == null) {
            list = new ArrayList<>();
            infos.put(id, list);
            keys.add(id);
        }
        list.add(record);
    }

    /** A copy of the infos under the id (empty when none). */
    synchronized List<InfoRecord> getInfos(String id) {
        List<InfoRecord> list = infos.get(id);
        return list == null ? new ArrayList<InfoRecord>() : new ArrayList<>(list);
    }

    synchronized void removeInfo(InfoRecord record) {
        List<InfoRecord> list = infos.get(record.customerFlag);
        if (list != null) {
            list.remove(record);
        }
    }

    private static NetStateInfoBean netState() {
        NetStateInfoBean bean = new NetStateInfoBean();
        try {
            bean.mNetType = DeviceManager.getNetType();
            bean.mNetworkStandard = DeviceManager.getNetworkStandard();
            bean.mAccessMode = DeviceManager.getAccessMode();
            bean.mSignal = DeviceManager.getSignalStrength();
        } catch (Exception e) {
            // no network monitor yet: the info keeps an empty state
        }
        return bean;
    }
}
