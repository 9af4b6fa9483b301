package com.galnotra.sdk.account.interfaces.account

import com.galnotra.sdk.account.abroad.bean.ForgetPwdResult
import com.galnotra.sdk.core.async.ResultCallback
import com.galnotra.sdk.core.async.Task

/**
 * Each call returns a Task and reports through its callback. Only forgetPwd yields a result
 * object; changePwd and setPwd report Unit.
 */
interface IPassword {

    /**
     * 修改密码
     *
     * @param account 账号
     * @param oldPwd 旧密码
     * @param newPwd 新密码
     */
    fun changePwd(
        account: String?,
        oldPwd: String?,
        newPwd: String?,
        callback: ResultCallback<Unit, Unit>?,
    ): Task


    /**
     * 设置密码
     *
     * @param account 账号
     * @param code 验证码
     * @param pwd 密码
     */
    fun setPwd(
        account: String?,
        code: String?,
        pwd: String?,
        callback: ResultCallback<Unit, Unit>?,
    ): Task

    /**
     * 忘记密码，需要传账号和验证码，以及新密码
     * @param account 账号
     * @param code 验证码
     * @param pwd 新密码
     */
    fun forgetPwd(
        account: String?,
        code: String?,
        pwd: String?,
        callback: ResultCallback<ForgetPwdResult, Unit>?,
    ): Task

}
