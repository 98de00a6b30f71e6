package com.welvilio.agent.android.comm.data;

import java.util.List;

/** The custom business infos added under one id. */
public class DefinedInfoBean {
    public String mCustomerUniqueFlag;
    public List<DefinedContentBean> mDefinedContentBeans;
}
