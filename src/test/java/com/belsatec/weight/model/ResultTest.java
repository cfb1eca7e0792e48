/*
 * Parses a reply the way userinfo does, with the body as an untyped map, then converts it into a
 * User, checking that number, text, long and relative photo fields survive the trip.
 */
package com.belsatec.weight.model;

import static org.junit.Assert.assertEquals;

import com.belsatec.weight.AppData;
import com.belsatec.weight.AppTestRunner;
import com.belsatec.weight.model.result.User;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Result.parse as AppData.convetModel uses it. */
@RunWith(AppTestRunner.class)
public class ResultTest {

    /** userinfo() gets its body as a Result<Object> (a map with double numbers) and converts it. */
    @Test
    public void parseTurnsAnUntypedBodyIntoAUser() {
        // Gson reads untyped JSON numbers as doubles, so 631152000000 arrives as a double and must
        // convert back to the exact long.
        Result<?> reply = new Gson().fromJson("{\"code\":0,\"body\":{\"userId\":7,\"nickname\":\"小七\","
                + "\"photo\":\"/upload/7.jpg\",\"birthday\":631152000000,\"height\":172}}", Result.class);
        User user = AppData.convetModel(reply.getBody(), User.class);
        assertEquals(7, user.getUserId());
        assertEquals("小七", user.getNickname());
        assertEquals(631152000000L, user.getBirthday());
        assertEquals(172, user.getHeight());
        // A relative photo path comes back prefixed with URL_API.
        assertEquals(AppData.URLs.URL_API + "/upload/7.jpg", user.getPhoto());
        assertEquals(7, Result.parse("{\"userId\":7}", User.class).getUserId());
    }
}
