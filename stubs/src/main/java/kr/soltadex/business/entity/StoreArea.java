// Stand-in for the maker's unpublished business library (kr.soltadex.business): shop area entity.
package kr.soltadex.business.entity;

import lombok.Data;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "def_store_area")
public class StoreArea {

    @Id
    private String _id;

    private String area_name;
}
