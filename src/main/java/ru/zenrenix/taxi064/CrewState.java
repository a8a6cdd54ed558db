/*
 * Plain record of one crew status: its id, display name, system state code, and whether the crew
 * may choose it; clone copies all four fields.
 */
package ru.zenrenix.taxi064;

class CrewState {
	public int					id;
	public String				name;
	public int					systemState;
	public boolean				canSet;

	public static final int		SYSTEM_STATE_WAITING	= 0;
	public static final int		SYSTEM_STATE_NOT_AVAIL	= 0;
	public static final int		SYSTEM_STATE_ON_ORDER	= 2;
	public static final int		SYSTEM_STATE_ON_BREAK	= 3;

	@Override
	public CrewState clone(){
		CrewState copy = new CrewState();
		copy.id = id;
		copy.name = name;
		copy.systemState = systemState;
		copy.canSet = canSet;
		return copy;
	}
}
