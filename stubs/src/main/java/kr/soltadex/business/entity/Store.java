// Stand-in for the maker's unpublished business library (kr.soltadex.business): shop entity.
package kr.soltadex.business.entity;

import lombok.Data;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "def_store")
public class Store {

    // The ObjectId as a hex string; store_id holds the same value.
    @Id
    private String _id;

    private String store_id;

    private String store_name;

    // Display only: filled from store_name before the store is returned.
    private String name;

    private String area_id;

    private String corp_code;

    private String is_active;
}
