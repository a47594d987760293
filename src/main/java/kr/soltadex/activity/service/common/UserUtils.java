/*
 * Fetches a user record for an id through UserAgent at path "/user/info", unwraps its "user"
 * object and copies "_id" into "id". A blank id or a failed call returns an empty JSONObject,
 * while a response that lacks "user" returns null.
 */
package kr.soltadex.activity.service.common;

import com.alibaba.fastjson.JSONObject;

import kr.soltadex.business.common.agent.UserAgent;
import kr.soltadex.common.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Component;

@Component
public class UserUtils {
    private final static Logger log = LoggerFactory.getLogger(UserUtils.class);

    @Value("crm_url")
    String crm_url;

    @Autowired
    MongoTemplate mongoTemplate;

    @Autowired
    UserAgent user_agent;

    public JSONObject getUser(String user_id) {

        JSONObject user_jo = new JSONObject();
        if (StringUtils.isNull(user_id)) {
            return user_jo;
        }
        JSONObject user_param = new JSONObject();
        user_param.put("user_id", user_id);

        try {
            user_jo = user_agent.getData(user_param, "/user/info");
        } catch (Exception e) {
            log.error("get user error" + ":" + e.getLocalizedMessage(), e);
            return user_jo;
        }

        // getJSONObject returns null when the response has no "user" key. That null skips the id
        // copy below and goes back to the caller, so callers must handle both an empty object and
        // null.
        if (user_jo != null && !user_jo.isEmpty()) {
            user_jo = user_jo.getJSONObject("user");
        }
        if (user_jo != null) {
            user_jo.put("id", user_jo.getString("_id"));
        }

        return user_jo;
    }
}
