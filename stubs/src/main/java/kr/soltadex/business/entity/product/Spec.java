// Stand-in for the maker's unpublished business library (kr.soltadex.business): spec entity (e.g. colour).
package kr.soltadex.business.entity.product;

import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "def_spec")
public class Spec {

    private String spec_id;

    private String name;

    private String is_active;
}
