// Stand-in for the maker's unpublished business library (kr.soltadex.business): per-store product entity.
package kr.soltadex.business.entity;

import com.alibaba.fastjson.JSONArray;
import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "def_store_product")
public class StoreProduct {

    private String product_id;

    private String store_id;

    private String corp_code;

    // The "PA…" ids of the promotion activities the product takes part in.
    private JSONArray promotion_activity_ids;
}
