// Stand-in for the maker's unpublished business library (kr.soltadex.business): a member's purchase in a flash sale.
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
@Document(collection = "rel_seckill_activity_vip")
public class RelSeckillActivityVip {

    private String activity_id;

    private String product_id;

    private String sku_id;

    private Double product_num;

    private String order_id;

    private String vip_id;
}
