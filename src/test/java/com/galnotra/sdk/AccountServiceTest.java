package com.galnotra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.galnotra.sdk.account.AccountService;
import com.galnotra.sdk.account.AccountServiceFactory;
import com.galnotra.sdk.account.abroad.bean.AbroadAutoLoginParams;
import com.galnotra.sdk.account.abroad.bean.AbroadResetAccountParams;
import com.galnotra.sdk.account.abroad.bean.EmailLoginParams;
import com.galnotra.sdk.base.SDKRuntime;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.core.async.CallResult;
import com.galnotra.sdk.core.async.ResultCallback;
import com.galnotra.sdk.special.uiless.LilithUILess;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AccountServer;

/**
 * The account jobs the UILess screens run, through the one AccountService and its back ends
 * against the account server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountServiceTest {

    private AccountServer server;
    private AccountService service;
    private Activity activity;

    static class Answer<T, E> implements ResultCallback<T, E> {
        volatile CallResult<T, E> result;

        @Override
        public void onComplete(CallResult<T, E> result) {
            this.result = result;
        }

        CallResult<T, E> get() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (result == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertNotNull("no answer", result);
            return result;
        }

        T data() throws InterruptedException {
            CallResult<T, E> r = get();
            assertTrue("failed: " + (r instanceof CallResult.Error ? ((CallResult.Error<T, E>) r).getErrCode() : ""),
                    r instanceof CallResult.Success);
            return ((CallResult.Success<T, E>) r).getData();
        }

        int errCode() throws InterruptedException {
            CallResult<T, E> r = get();
            assertTrue(r instanceof CallResult.Error);
            return ((CallResult.Error<T, E>) r).getErrCode();
        }
    }

    @Before
    public void setUp() throws Exception {
        server = new AccountServer().start();
        Application app = RuntimeEnvironment.getApplication();
        if (app.getApplicationInfo().metaData == null) {
            app.getApplicationInfo().metaData = new Bundle();
        }
        app.getApplicationInfo().metaData.putString("lilith_sdk_host", server.url());
        new LilithUILess().init(app);
        service = AccountServiceFactory.getInstance();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String mailedCode(String email) throws InterruptedException {
        Answer<kotlin.Unit, kotlin.Unit> sent = new Answer<>();
        service.sendEmailCode(email, sent);
        sent.data();
        return server.mailbox(email);
    }

    private User codeLogin(String email) throws InterruptedException {
        EmailLoginParams params = new EmailLoginParams();
        params.setAccount(email);
        params.setCode(mailedCode(email));
        Answer<User, com.galnotra.sdk.account.interfaces.bean.ExtraInfo> login = new Answer<>();
        service.loginOrRegister(activity, params, login);
        return login.data();
    }

    private Answer<User, com.galnotra.sdk.account.interfaces.bean.ExtraInfo> passwordLogin(String email, String password) {
        EmailLoginParams params = new EmailLoginParams();
        params.setAccount(email);
        params.setPassword(password);
        Answer<User, com.galnotra.sdk.account.interfaces.bean.ExtraInfo> login = new Answer<>();
        service.loginOrRegister(activity, params, login);
        return login;
    }

    @Test
    public void mailedCodeRegistersThenSetPasswordLogsInAndAWrongOneGets11401() throws Exception {
        Answer<com.galnotra.sdk.account.abroad.bean.CheckAccountResult, kotlin.Unit> before = new Answer<>();
        service.checkAccount("new@example.org", before);
        assertEquals(false, before.data().getHasUid());

        User user = codeLogin("new@example.org");
        assertTrue(user.userInfo.isNewReg());

        Answer<kotlin.Unit, kotlin.Unit> set = new Answer<>();
        service.setPwd("new@example.org", mailedCode("new@example.org"), "secret-1", set);
        set.data();
        assertEquals(user.getAppUid(), passwordLogin("new@example.org", "secret-1").data().getAppUid());
        assertEquals(AccountServer.ERR_LOGIN, passwordLogin("new@example.org", "wrong-1").errCode());
    }

    @Test
    public void changeNeedsTheOldPasswordAndForgetResetsItWithACode() throws Exception {
        codeLogin("pw@example.org");
        Answer<kotlin.Unit, kotlin.Unit> set = new Answer<>();
        service.setPwd("pw@example.org", mailedCode("pw@example.org"), "secret-1", set);
        set.data();

        Answer<kotlin.Unit, kotlin.Unit> wrongOld = new Answer<>();
        service.changePwd("pw@example.org", "not-mine", "secret-2", wrongOld);
        assertEquals(AccountServer.ERR_LOGIN, wrongOld.errCode());
        Answer<kotlin.Unit, kotlin.Unit> change = new Answer<>();
        service.changePwd("pw@example.org", "secret-1", "secret-2", change);
        change.data();
        passwordLogin("pw@example.org", "secret-2").data();

        Answer<com.galnotra.sdk.account.abroad.bean.ForgetPwdResult, kotlin.Unit> forget = new Answer<>();
        service.forgetPwd("pw@example.org", mailedCode("pw@example.org"), "secret-3", forget);
        forget.data();
        passwordLogin("pw@example.org", "secret-3").data();
        assertEquals(AccountServer.ERR_LOGIN, passwordLogin("pw@example.org", "secret-2").errCode());
    }

    @Test
    public void switchBindAndResetWorkOnTheLoggedInUser() throws Exception {
        User first = codeLogin("first@example.org");
        User second = codeLogin("second@example.org");
        assertNotEquals(first.getAppUid(), second.getAppUid());
        assertEquals(2, AccountManager.getAccounts().size());

        // Switching back to a saved account logs it in again with its saved token.
        AbroadAutoLoginParams params = new AbroadAutoLoginParams();
        params.setUser(new User(first.getAppUid(), AccountManager.getLoginRecord(first.getAppUid()).getToken(), first.getLoginType()));
        Answer<User, com.galnotra.sdk.account.interfaces.bean.ExtraInfo> back = new Answer<>();
        service.loginOrRegister(activity, params, back);
        assertEquals(first.getAppUid(), back.data().getAppUid());
        assertEquals(first.getAppUid(), ((UserSession) SDKRuntime.getInstance().getManager(0)).getUser().getAppUid());

        EmailLoginParams bind = new EmailLoginParams();
        bind.setAccount("bound@example.org");
        bind.setCode("000000".equals(mailedCode("bound@example.org")) ? "111111" : "000000");
        Answer<kotlin.Unit, kotlin.Unit> wrongCode = new Answer<>();
        service.bind(activity, bind, wrongCode);
        assertEquals(AccountServer.ERR_CODE, wrongCode.errCode());
        bind.setCode(server.mailbox("bound@example.org"));
        Answer<kotlin.Unit, kotlin.Unit> bound = new Answer<>();
        service.bind(activity, bind, bound);
        bound.data();

        AbroadResetAccountParams reset = new AbroadResetAccountParams();
        reset.setAccount("first@example.org");
        reset.setCode(mailedCode("first@example.org"));
        Answer<User, com.galnotra.sdk.account.interfaces.bean.ExtraInfo> resetAnswer = new Answer<>();
        service.resetLogin(activity, reset, resetAnswer);
        assertEquals(first.getAppUid(), resetAnswer.data().getAppUid());
    }
}
