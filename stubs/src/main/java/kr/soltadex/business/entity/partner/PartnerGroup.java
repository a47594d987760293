// Stand-in for the maker's unpublished business library (kr.soltadex.business): partner group entity.
package kr.soltadex.business.entity.partner;

import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "def_partner_group")
public class PartnerGroup {

    private String group_id;
}
