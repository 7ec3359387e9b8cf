package com.torrerio.imanager.commontypes;

public class GroupMemberEntity {
	public long id;
	public GroupMemberType type;

	public GroupMemberEntity() {
	}
}
