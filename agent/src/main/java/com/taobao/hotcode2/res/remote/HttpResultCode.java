package com.taobao.hotcode2.res.remote;

/**
 * sendGetRequest may set any of these, but sendPostRequest only HF_OK or HF_ERROR.
 */
public enum HttpResultCode {
    HF_OK,              //成功，数据为流
    HF_DIR,             //目录项，数据为对象
    HF_CLIST,           //变更列表，数据为对象
    HF_NOT_MODIFIED,    //未修改
    HF_NOT_FOUND,       //未找到
    HF_ERROR;           //失败

}
