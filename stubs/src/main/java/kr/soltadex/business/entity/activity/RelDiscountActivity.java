// Stand-in for the maker's unpublished business library (kr.soltadex.business): discount price of one sku in a discount activity.
package kr.soltadex.business.entity.activity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Document(collection = "rel_discount_activity")
public class RelDiscountActivity {

    private String activity_id;

    private String product_id;

    private String sku_id;

    // The discount price.
    private Double seckill_price;

    private Double reduce_money;

    private String sale;

    private String modified_date;
}
