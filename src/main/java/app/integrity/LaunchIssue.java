/*
 * Lists the categories of launch problem the integrity checks can report.
 */
package app.integrity;

public enum LaunchIssue {
	APP,
	INCOMPATIBLE,
	POLITICA,
	CARPETA,
	ARCHIVOS,
	DEMASIADOS,
	DEPURADOR,
	OTRO
}
