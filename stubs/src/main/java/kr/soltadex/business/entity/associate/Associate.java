// Stand-in for the maker's unpublished business library (kr.soltadex.business): distributor (partner member) entity.
package kr.soltadex.business.entity.associate;

import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "def_associate")
public class Associate {

    private String open_id;

    // The PartnerGroup.group_id.
    private String group_id;

    private String is_active;
}
