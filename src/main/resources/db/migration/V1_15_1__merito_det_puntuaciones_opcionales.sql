-- Puntuaciones de las líneas de un mérito: el programa deja sin valor (null) las que no se usan en la línea
-- (MeritoForm, StudentMeritsDialog, recálculo de baremos) y las entidades se bloquean por sus valores (DIRTY).
alter table merito_det
    modify puntuacion decimal(5,2) null default null,
    modify puntuacion_anual decimal(5,2) null default null,
    modify puntuacion_diaria decimal(12,9) null default null,
    modify puntuacion_hora decimal(7,4) null default null,
    modify puntuacion_maxima decimal(5,2) null default null,
    modify puntuacion_minima decimal(5,2) null default null;
