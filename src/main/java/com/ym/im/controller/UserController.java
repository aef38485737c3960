/*
 * Exposes three HTTP endpoints under /user for a staff member's user list and a user's binding
 * state. Each endpoint passes its input straight to the injected UserService and returns that
 * service's MsgBody unchanged. The input arrives in a different form for each endpoint: a query
 * value, a JSON body, or bound request parameters.
 */
package com.ym.im.controller;

import com.ym.im.entity.IdModel;
import com.ym.im.entity.MsgBody;
import com.ym.im.service.UserService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiImplicitParam;
import io.swagger.annotations.ApiImplicitParams;
import io.swagger.annotations.ApiOperation;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 用户相关API
 *
 */
@RestController
@RequestMapping("/user")
@Api(description = "用户相关")
public class UserController {

	@Autowired
	private UserService userService;

	/**
	 * 获取当前用户列表
	 */
	@GetMapping("/list")
	@ApiOperation("获取当前用户列表(ID)")
	@ApiImplicitParams({
			// The parameter declared here only documents staffId as required; the method parameter
			// itself has no binding annotation, so Spring binds it as an optional query value, and
			// a request without it passes null to getUserList.
			@ApiImplicitParam(name = "staffId", value = "客服ID", required = true, dataType = "Long", paramType = "query") })
	public MsgBody getUserId(Long staffId) {
		return userService.getUserList(staffId);
	}

	/**
	 * 从列表中删除用户
	 */
	@DeleteMapping("/list")
	@ApiOperation("从列表中删除用户")
	public MsgBody deleteUserFromList(@Valid @RequestBody IdModel idModel) {
		// This DELETE mapping reads the IdModel from a JSON request body and validates it before
		// the service call, so a request carrying no body or an invalid one is rejected before
		// deletion.
		return userService.deleteUserFromList(idModel);
	}

	/**
	 * 查询用户绑定情况
	 */
	@GetMapping("/checkBinding")
	@ApiOperation("查询用户绑定情况")
	public MsgBody checkBinding(@Valid @ModelAttribute IdModel idModel) {
		// @ModelAttribute binds the IdModel from query or form parameters rather than from a body,
		// and @Valid then applies its constraints to the bound result.
		return userService.checkBinding(idModel);
	}

}
