package v.common.unit;

public enum Ternary
{

	UNKNOWN,//none
	FALSE,//false
	TRUE//true
}
