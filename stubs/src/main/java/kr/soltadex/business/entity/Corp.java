// Stand-in for the maker's unpublished business library (kr.soltadex.business): company (tenant) entity.
package kr.soltadex.business.entity;

import lombok.Data;
import org.springframework.data.mongodb.core.mapping.Document;

@Data
@Document(collection = "def_corp")
public class Corp {

    private String corp_code;

    private String mini_appid;

    private String is_active;
}
