package com.belsatec.weight.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belsatec.weight.AppData;
import com.belsatec.weight.AppTestRunner;
import com.belsatec.weight.model.result.User;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The reply envelope and Result.parse as AppData.convetModel uses it. */
@RunWith(AppTestRunner.class)
public class ResultTest {

    @Test
    public void theEnvelopeTellsSuccessFailureAndAnExpiredLogin() {
        Result<?> ok = new Gson().fromJson("{\"code\":0,\"errorMsg\":\"\",\"body\":\"12\"}", Result.class);
        assertTrue(ok.isSuccess());
        assertEquals("12", ok.getBody());
        Result<?> failed = new Gson().fromJson("{\"code\":1,\"errorMsg\":\"用户名或密码错误\"}", Result.class);
        assertFalse(failed.isSuccess());
        assertEquals("用户名或密码错误", failed.getErrorMsg());
        assertEquals(401, new Gson().fromJson("{\"code\":401,\"errorMsg\":\"x\"}", Result.class).getCode());
        assertTrue(new Result<Object>(0, "").isSuccess());
    }

    /** userinfo() gets its body as a Result<Object> (a map with double numbers) and converts it. */
    @Test
    public void parseTurnsAnUntypedBodyIntoAUser() {
        Result<?> reply = new Gson().fromJson("{\"code\":0,\"body\":{\"userId\":7,\"nickname\":\"小七\","
                + "\"photo\":\"/upload/7.jpg\",\"birthday\":631152000000,\"height\":172}}", Result.class);
        User user = AppData.convetModel(reply.getBody(), User.class);
        assertEquals(7, user.getUserId());
        assertEquals("小七", user.getNickname());
        assertEquals(631152000000L, user.getBirthday());
        assertEquals(172, user.getHeight());
        assertEquals(AppData.URLs.URL_API + "/upload/7.jpg", user.getPhoto());
        assertEquals(7, Result.parse("{\"userId\":7}", User.class).getUserId());
    }
}
