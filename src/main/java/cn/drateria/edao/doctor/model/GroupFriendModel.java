/*
 * Declares no members, so every field and behaviour comes from BaseUserModel.
 */
package cn.drateria.edao.doctor.model;

public class GroupFriendModel extends BaseUserModel {
}
