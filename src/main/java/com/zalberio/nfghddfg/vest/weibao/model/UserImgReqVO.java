/*
 * Three constructors fit the operations: name and url without an id, an id alone, or all of them.
 * The last chains to the first and then sets the id.
 */
package com.zalberio.nfghddfg.vest.weibao.model;

/** Face library operation: type 1 add, 2 delete, 3 update. */
public class UserImgReqVO {
    private int type;
    private Long id;
    private String name;
    private String imgUrl;

    public UserImgReqVO(int type, String name, String imgUrl) {
        this.type = type;
        this.name = name;
        this.imgUrl = imgUrl;
    }

    public UserImgReqVO(int type, Long id) {
        this.type = type;
        this.id = id;
    }

    public UserImgReqVO(int type, Long id, String name, String imgUrl) {
        this(type, name, imgUrl);
        this.id = id;
    }
}
