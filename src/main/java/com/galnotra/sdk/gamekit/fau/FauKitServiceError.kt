/*
 * Declares the result codes handed to the upload callback: zero for success, and the 7000000x
 * range for a missing file, address or user and for URL-fetch or upload failures.
 */
package com.galnotra.sdk.gamekit.fau

import com.galnotra.sdk.common.constant.ErrorConstants

interface FauKitServiceError : ErrorConstants {
    companion object {
        const val ERR_SUCCESS = 0 //无异常
        const val ERR_FILE_NOT_EXIST = 70000001 //上传文件不存在
        const val ERR_FILE_GET_URL_ERROR = 70000002 //获取URL错误
        const val ERR_FILE_UPLOAD_FILE_ERROR = 70000003 //上传文件失败
        const val ERR_FILE_GET_URL_EXCEPTION = 70000004 //获取URL异常
        const val ERR_PARKWAY_URL_NULL = 70000005 //parkway地址为空
        const val ERR_USER_NULL = 70000006 //用户为空
    }
}
