// Stand-in for the maker's unpublished business library (kr.soltadex.business): per-store sku price entity.
package kr.soltadex.business.entity;

import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "def_store_sku")
public class StoreSku {

    private String store_id;

    private String sku_id;

    private String product_id;

    private Double store_price;
}
