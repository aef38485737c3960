/*
 * Request body that pairs a staff Id with a user Id. Both fields are required, and their messages
 * come from the validation bundle.
 */
package com.ym.im.entity;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 客服与用户的Id
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class IdModel implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A body missing either field fails validation; posting only staffId to forward gets HTTP 400.
     */
    @NotNull(message = "{error.staff_id_empty}")
    @ApiModelProperty("员工（客服）Id")
    private Long staffId;

    @NotNull(message = "{error.user_id_empty}")
    @ApiModelProperty("用户Id")
    private Long userId;
}
