// Stand-in for the maker's unpublished business library (kr.soltadex.business): membership grade entity.
package kr.soltadex.business.entity.vip;

import lombok.Data;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "def_vip_grade")
public class VipGrade {

    @Id
    private String _id;

    // In tenths: 9.5 means 95 %.
    private Double discount;
}
