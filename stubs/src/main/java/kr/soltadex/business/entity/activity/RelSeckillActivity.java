// Stand-in for the maker's unpublished business library (kr.soltadex.business): price and stock of one sku in a flash sale.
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
@Document(collection = "rel_seckill_activity")
public class RelSeckillActivity {

    private String activity_id;

    private String product_id;

    private String sku_id;

    private Double original_stock;

    private Double surplus_stock;

    private Double seckill_price;

    private String modified_date;
}
