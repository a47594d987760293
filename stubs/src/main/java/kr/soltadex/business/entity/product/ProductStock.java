// Stand-in for the maker's unpublished business library (kr.soltadex.business): stock movement entity.
package kr.soltadex.business.entity.product;

import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "def_product_stock")
public class ProductStock {

    private String order_no;

    private String is_active;
}
