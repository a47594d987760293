// Stand-in for the maker's unpublished business library (kr.soltadex.business): spec value entity (e.g. red).
package kr.soltadex.business.entity.product;

import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "def_spec_item")
public class SpecItem {

    private String spec_item_id;

    private String name;

    private String is_active;
}
