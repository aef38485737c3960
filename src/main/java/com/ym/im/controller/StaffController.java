/*
 * Exposes two HTTP endpoints under /staff, one listing every staff member and one forwarding by
 * id, and each hands its work straight to the injected StaffService and returns that service's
 * MsgBody unchanged.
 */
package com.ym.im.controller;

import com.ym.im.entity.IdModel;
import com.ym.im.entity.MsgBody;
import com.ym.im.service.StaffService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 客服相关API
 *
 */
@RestController
@RequestMapping("/staff")
@Api(description = "客服相关")
public class StaffController {

	@Autowired
	private StaffService staffService;

	/**
	 * 获取所有客服信息
	 */
	@GetMapping("/getStaffList")
	@ApiOperation("获取所有客服信息")
	public MsgBody getStaffList() {
		return staffService.getStaffList();
	}

	/**
	 * 转发
	 */
	@PostMapping("/forward")
	@ApiOperation("转发")
	public MsgBody forward(@Valid @RequestBody IdModel idModel) {
		// The @Valid check on the JSON body runs before this method, so a body failing IdModel's
		// constraints is rejected by Spring and the service is never reached.
		return staffService.forward(idModel);
	}

}
