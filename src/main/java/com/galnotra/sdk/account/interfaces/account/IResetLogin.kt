/*
 * Contract for resetting the login from an activity with IAccountParams. Like loginOrRegister, it
 * returns a Task and reports through a callback typed with a nullable User and a nullable
 * ExtraInfo.
 */
package com.galnotra.sdk.account.interfaces.account

import android.app.Activity
import com.galnotra.sdk.account.abroad.bean.CheckAccountResult
import com.galnotra.sdk.account.interfaces.bean.AuthorizationParams
import com.galnotra.sdk.account.interfaces.bean.ExtraInfo
import com.galnotra.sdk.account.interfaces.bean.IAccountParams
import com.galnotra.sdk.base.model.User
import com.galnotra.sdk.common.constant.LoginType
import com.galnotra.sdk.core.async.ResultCallback
import com.galnotra.sdk.core.async.Task

interface IResetLogin {
    fun resetLogin(activity: Activity, params: IAccountParams?, callback: ResultCallback<User?, ExtraInfo?>?): Task
}
